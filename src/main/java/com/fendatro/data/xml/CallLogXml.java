package com.fendatro.data.xml;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import com.fendatro.data.model.CallRecord;
import com.mobitool.mobi360.R;
import com.dranofen.mobi360.util.Logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * SAX handler that reads the call list written by exportToFile and exportToUri; elements are
 * matched by local name, ignoring case.
 */
public class CallLogXml extends DefaultHandler {

    private List<CallRecord> calls;
    private CallRecord currentCall;
    private StringBuilder textBuffer;

    public void startDocument() throws SAXException {
        super.startDocument();

        // Each parse starts a new list, so getCalls returns null before any parse, and after a
        // parse it returns only that document's calls.
        calls = new ArrayList<CallRecord>();
        textBuffer = new StringBuilder();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // A new record starts at each call element; field tags seen before the first call are
        // ignored.
        if (localName.equalsIgnoreCase("call")) {
            currentCall = new CallRecord();
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text can arrive in several chunks per element, so it is collected here and read at the
        // end tag.
        textBuffer.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (currentCall != null) {
            try {
                if (localName.equalsIgnoreCase("number")) {
                    String number = textBuffer.toString();
                    currentCall.setNumber(number);
                } else if (localName.equalsIgnoreCase("contact_name")) {
                    String name = textBuffer.toString();
                    currentCall.setContactName(name);
                } else if (localName.equalsIgnoreCase("duration")) {
                    long duration = Long.parseLong(textBuffer.toString());
                    currentCall.setDuration(duration);
                } else if (localName.equalsIgnoreCase("time")) {
                    long date = Long.parseLong(textBuffer.toString());
                    currentCall.setDate(date);
                } else if (localName.equalsIgnoreCase("type")) {
                    int type = Integer.parseInt(textBuffer.toString());
                    currentCall.setType(type);
                } else if (localName.equalsIgnoreCase("call")) {
                    // A record is added only at its closing tag, so a call that is never closed is
                    // dropped.
                    calls.add(currentCall);
                }
            } catch (NumberFormatException e) {
                Logger.info("Not a valid element");
                e.printStackTrace();
            }
            // Cleared after every end tag inside a call, so the next element's text starts fresh.
            textBuffer.setLength(0);
        }
    }

    public List<CallRecord> getCalls() {
        return calls;
    }

    /**
     * Writes the calls as XML, replacing any existing file; returns false if building the XML or
     * writing the file fails.
     */
    public static boolean exportToFile(Context ctx, String fileName, List<CallRecord> calls) {
        String xml = null;

        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", true);
            s.startTag("", "calls");
            // The parser never reads count; it only documents the number of records.
            s.attribute("", "count", String.valueOf(calls.size()));
            for (CallRecord call : calls) {
                s.startTag("", "call");

                s.startTag("", "number");
                s.text(call.getNumber());
                s.endTag("", "number");

                s.startTag("", "contact_name");
                // A null name is written as the localized unknown-contact text, so re-importing
                // gives that text rather than null.
                if (call.getContactName() != null) {
                    s.text(call.getContactName());
                } else {
                    s.text(ctx.getString(R.string.unknown_contact));
                }
                s.endTag("", "contact_name");

                s.startTag("", "duration");
                s.text(String.valueOf(call.getDuration()));
                s.endTag("", "duration");

                s.startTag("", "time");
                s.text(String.valueOf(call.getDate()));
                s.endTag("", "time");

                s.startTag("", "type");
                s.text(String.valueOf(call.getType()));
                s.endTag("", "type");

                s.endTag("", "call");
            }
            s.endTag("", "calls");
            s.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean ret = true;
        try {
            FileWriter f = new FileWriter(fileName, false);
            f.write(xml);
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Same XML as exportToFile, written through a descriptor opened for writing by the content
     * resolver.
     */
    public static boolean exportToUri(Context ctx, Uri uri, List<CallRecord> calls) {
        String xml = null;

        XmlSerializer s = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            s.setOutput(writer);
            s.startDocument("UTF-8", true);
            s.startTag("", "calls");
            s.attribute("", "count", String.valueOf(calls.size()));
            for (CallRecord call : calls) {
                s.startTag("", "call");

                s.startTag("", "number");
                s.text(call.getNumber());
                s.endTag("", "number");

                s.startTag("", "contact_name");
                if (call.getContactName() != null) {
                    s.text(call.getContactName());
                } else {
                    s.text(ctx.getString(R.string.unknown_contact));
                }
                s.endTag("", "contact_name");

                s.startTag("", "duration");
                s.text(String.valueOf(call.getDuration()));
                s.endTag("", "duration");

                s.startTag("", "time");
                s.text(String.valueOf(call.getDate()));
                s.endTag("", "time");

                s.startTag("", "type");
                s.text(String.valueOf(call.getType()));
                s.endTag("", "type");

                s.endTag("", "call");
            }
            s.endTag("", "calls");
            s.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        FileWriter f = null;
        ParcelFileDescriptor pfd = null;
        boolean ret = true;
        try {
            pfd = ctx.getContentResolver().openFileDescriptor(uri, "wt");
            f = new FileWriter(pfd.getFileDescriptor());
            f.write(xml);
            // Flush before closing so the buffered text reaches the descriptor.
            f.flush();
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            if (f != null) {
                try { f.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (pfd != null) {
                try { pfd.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return ret;
    }
}
