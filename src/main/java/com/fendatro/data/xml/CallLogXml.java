/*
 * Reads and writes call logs as XML. As a SAX handler it is driven by the parser: each call
 * element opens a new CallRecord, its child elements fill that record from the collected text, and
 * closing the call element adds it to the list that getCalls returns. The two static export
 * methods write the same calls/call layout with number, contact_name, duration, time and type
 * children, so their output can be parsed back by this handler.
 */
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

public class CallLogXml extends DefaultHandler {

    private List<CallRecord> calls;
    private CallRecord currentCall;
    private StringBuilder textBuffer;

    /**
     * Creates the list and the text buffer here, so getCalls returns null until a parse has
     * started, and each new parse starts from an empty list.
     */
    public void startDocument() throws SAXException {
        super.startDocument();

        calls = new ArrayList<CallRecord>();
        textBuffer = new StringBuilder();
    }

    /**
     * Only an element named call, in any letter case, starts a new record; other start tags change
     * nothing, because their text is handled at their end tag.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equalsIgnoreCase("call")) {
            currentCall = new CallRecord();
        }
    }

    /**
     * Text for one element may arrive in several chunks, so it is appended and read only when the
     * element ends.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        textBuffer.append(ch, start, length);
    }

    /**
     * Nothing is set or cleared until the first call element has opened. Numeric fields parse the
     * raw text; a non-number such as "12s" is logged, the field keeps its default of 0, and the
     * record is still added when its call element closes.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (currentCall != null) {
            try {
                if (localName.equalsIgnoreCase("number")) {
                    currentCall.setNumber(textBuffer.toString());
                } else if (localName.equalsIgnoreCase("contact_name")) {
                    currentCall.setContactName(textBuffer.toString());
                } else if (localName.equalsIgnoreCase("duration")) {
                    currentCall.setDuration(Long.parseLong(textBuffer.toString()));
                } else if (localName.equalsIgnoreCase("time")) {
                    currentCall.setDate(Long.parseLong(textBuffer.toString()));
                } else if (localName.equalsIgnoreCase("type")) {
                    currentCall.setType(Integer.parseInt(textBuffer.toString()));
                } else if (localName.equalsIgnoreCase("call")) {
                    calls.add(currentCall);
                }
            } catch (NumberFormatException e) {
                Logger.info("Not a valid element");
                e.printStackTrace();
            }
            // Clearing after every end tag means each field sees only the text gathered since the
            // last element closed.
            textBuffer.setLength(0);
        }
    }

    /**
     * Returns the list the handler fills, not a copy, and null before any parse.
     */
    public List<CallRecord> getCalls() {
        return calls;
    }

    /**
     * Writes the calls as XML, replacing any existing file; returns false if building the XML or
     * writing the file fails.
     */
    public static boolean exportToFile(Context ctx, String fileName, List<CallRecord> calls) {
        // The whole document is built in memory first, so a serializer error, including a null
        // calls list failing at calls.size(), returns false before the file is touched.
        String xml = null;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "calls");
            serializer.attribute("", "count", String.valueOf(calls.size()));
            for (CallRecord call : calls) {
                serializer.startTag("", "call");

                serializer.startTag("", "number");
                serializer.text(call.getNumber());
                serializer.endTag("", "number");

                serializer.startTag("", "contact_name");
                // A null contact name is written as the localized unknown-contact text, so parsing
                // the file back yields that text instead of null.
                if (call.getContactName() != null) {
                    serializer.text(call.getContactName());
                } else {
                    serializer.text(ctx.getString(R.string.unknown_contact));
                }
                serializer.endTag("", "contact_name");

                serializer.startTag("", "duration");
                serializer.text(String.valueOf(call.getDuration()));
                serializer.endTag("", "duration");

                serializer.startTag("", "time");
                serializer.text(String.valueOf(call.getDate()));
                serializer.endTag("", "time");

                serializer.startTag("", "type");
                serializer.text(String.valueOf(call.getType()));
                serializer.endTag("", "type");

                serializer.endTag("", "call");
            }
            serializer.endTag("", "calls");
            serializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        boolean ret = true;
        try {
            // Passing false opens the file to overwrite rather than append, so an older export is
            // replaced in full.
            FileWriter fileWriter = new FileWriter(fileName, false);
            fileWriter.write(xml);
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * Builds the same XML as exportToFile, then writes it to whatever the content URI resolves to;
     * returns false if building, opening or writing fails.
     */
    public static boolean exportToUri(Context ctx, Uri uri, List<CallRecord> calls) {
        String xml = null;

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "calls");
            serializer.attribute("", "count", String.valueOf(calls.size()));
            for (CallRecord call : calls) {
                serializer.startTag("", "call");

                serializer.startTag("", "number");
                serializer.text(call.getNumber());
                serializer.endTag("", "number");

                serializer.startTag("", "contact_name");
                if (call.getContactName() != null) {
                    serializer.text(call.getContactName());
                } else {
                    serializer.text(ctx.getString(R.string.unknown_contact));
                }
                serializer.endTag("", "contact_name");

                serializer.startTag("", "duration");
                serializer.text(String.valueOf(call.getDuration()));
                serializer.endTag("", "duration");

                serializer.startTag("", "time");
                serializer.text(String.valueOf(call.getDate()));
                serializer.endTag("", "time");

                serializer.startTag("", "type");
                serializer.text(String.valueOf(call.getType()));
                serializer.endTag("", "type");

                serializer.endTag("", "call");
            }
            serializer.endTag("", "calls");
            serializer.endDocument();
            xml = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        FileWriter fileWriter = null;
        ParcelFileDescriptor pfd = null;
        boolean ret = true;
        try {
            // Mode "wt" opens the target for writing and truncates it, so a shorter export leaves
            // no tail of earlier content.
            pfd = ctx.getContentResolver().openFileDescriptor(uri, "wt");
            fileWriter = new FileWriter(pfd.getFileDescriptor());
            fileWriter.write(xml);
            fileWriter.flush();
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            // Closes the writer before the descriptor it wraps; errors while closing are logged
            // but do not change the result.
            if (fileWriter != null) {
                try { fileWriter.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (pfd != null) {
                try { pfd.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }

        return ret;
    }
}
