/*
 * Registers the app with a remote activation service and reports the outcome through a Handler. On
 * the background thread, activate URL-encodes four device strings passed to execute, signs the
 * encoded udid, POSTs them as a form body over HTTPS, and pulls a result code out of the reply. It
 * then asks a plain-HTTP service for the device's public IP. The encoded values and the result
 * code live in fields so buildRequestBody and sendResult can read them, and onPostExecute posts
 * one message carrying the code and the IP to the handler on the UI thread.
 */
package com.fendatro.comm;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.RsaSigner;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ActivationTask extends AsyncTask<String, Void, Integer> {
    /**
     * Hold the URL-encoded request values; activate fills them before buildRequestBody reads them.
     */
    private String udid = null;
    private String verisign = null;
    private String imei = null;
    private String os = null;
    private String deviceModel = null;
    private String publicIp = null;

    /**
     * -1 means no response was read or no result code could be parsed from it.
     */
    private int responseCode = -1;
    private int resultCode = -1;


    private Handler handler = null;

    public ActivationTask(final Handler handler) {
        this.handler = handler;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return activate(params);
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        sendResult(resultCode);
    }

    /**
     * Expects at least four strings in the order udid, imei, os, device model; fewer makes the
     * array access throw. Returns the parsed result code, or -1 if the request or parsing failed.
     */
    protected Integer activate(String... params) {
        Logger.info("Activating Mobi360 app...");

        // build active request msg
        udid = Uri.encode(params[0]);
        // The signature is made over the already encoded udid, not the raw one, and is then
        // encoded itself so it can sit in the form body.
        verisign =  Uri.encode(RsaSigner.sign(udid));

        imei = Uri.encode(params[1]);
        os = Uri.encode(params[2]);
        deviceModel = Uri.encode(params[3]);

        Logger.info("Active app with: " +
                String.format("\nudid %s\nverisign %s\nimei %s\nos %s\ndevice model %s", udid, verisign, imei, os, deviceModel));

        // build request body
        String postMessage = buildRequestBody();

        byte[] postByte;
        try {
            // Content-Length must count bytes, not characters, so the body is converted to bytes
            // before the header is set.
            postByte = postMessage.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the platform default charset; postLength below still matches the bytes
            // actually sent.
            postByte = postMessage.getBytes();
        }
        int postLength = postByte.length;

        try {
            HttpsURLConnection conn = null;
            URL url = new URL("https://mobileservice.example/Mobi360ActiveService.asmx/ActiveApp");
            conn = (HttpsURLConnection)url.openConnection();
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postLength));
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postByte);
            wr.flush();
            responseCode = conn.getResponseCode();
            Logger.info("Active app res code: " + responseCode);

            // parse result
            BufferedReader reader = null;
            // For an error status getInputStream throws IOException, which skips parsing and
            // leaves resultCode at -1.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            if(reader != null) {
                // The first line of the reply is read and discarded; only the second line is
                // searched for the result.
                String serverRes = reader.readLine();
                serverRes = reader.readLine();
                Logger.debug("Active app res msg: " + serverRes);
                if(serverRes != null) {
                    // Takes the single character right before the last closing int tag: for a
                    // second line ending in >3</int> the substring is "3" and resultCode becomes
                    // 3. Without the tag endTagPos is -1 and parsing is skipped.
                    int endTagPos = serverRes.lastIndexOf("</int>");
                    int startTagPos = endTagPos - 1;
                    if(startTagPos != -1 && endTagPos != -1) {
                        try {
                            resultCode = Integer.parseInt(serverRes.substring(startTagPos, endTagPos));
                            Logger.debug("Active app result code: " + resultCode);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            wr.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Logger.info("Activating Mobi360 app finished, result code: " + resultCode);
        handleResultCode(resultCode);

        // try get the public IP
        BufferedReader reader = null;
        try {
            Logger.debug("Querying public IP...");
            // The public IP is requested whether or not activation succeeded; on any failure
            // publicIp stays null and the message carries null.
            URL url = new URL("http://checkip.amazonaws.com");
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            publicIp = reader.readLine();
            Logger.debug("Public IP res: " + publicIp);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultCode;
    }

    /**
     * Reads the resultCode field rather than the parameter; both hold the same value because
     * activate returns that field. The message uses what 10, the result code as both arg1 and
     * arg2, and the public IP as obj.
     */
    protected void sendResult(final Integer resultCode) {
        if(handler != null) {
            handler.sendMessage(Message.obtain(handler, 10,
                    this.resultCode, this.resultCode, publicIp));
        }
    }

    /**
     * Joins the already encoded fields as key=value pairs and skips any that are null, e.g. udid
     * abc, verisign s, imei 1, os 9, model m give
     * strUuid=abc&strVerisign=s&strImei=1&strOs=9&strDeviceModel=m. If udid is null the body
     * starts with an ampersand.
     */
    private String buildRequestBody() {
        String postPara = "";
        if(udid != null) {
            postPara = "strUuid=" + udid;
        }
        if(verisign != null) {
            postPara += "&strVerisign=" + verisign;
        }
        if(imei != null) {
            postPara += "&strImei=" + imei;
        }
        if(os != null) {
            postPara += "&strOs=" + os;
        }
        if(deviceModel != null) {
            postPara += "&strDeviceModel=" + deviceModel;
        }

        return postPara;
    }

    private void handleResultCode(int resCode) {
        switch (resCode) {
            default:
                break;
        }
    }
}
