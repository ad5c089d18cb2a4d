/*
 * Drives a SAX parse of an XML response into a result object built by a subclass, and reports the
 * outcome to a Callback through a Handler, by default on the main thread. startElement keeps a
 * stack with one XmlHandler per open element: the root tag creates the result, and each deeper
 * element asks its parent's handler for a child handler. endElement pops that handler and gives it
 * the element's trimmed text. A listener must be set before parse for either outcome to be
 * reported.
 */
package com.fenmevik.remote.data.parser;

import android.os.Handler;
import android.os.Looper;

import com.fenmevik.remote.connection.Callback;
import com.fenmevik.remote.data.XmlHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XmlResponseParser<T extends XmlHandler> extends DefaultHandler {
    /**
     * Placeholder pushed for elements no handler takes, so every endElement still has an entry to
     * pop and the children of an unhandled element are ignored too.
     */
    static class EmptyElementHandler implements XmlHandler {

        @Override
        public XmlHandler onChildElement(String tag) {
            return null;
        }

        @Override
        public void onElementStart(String tag, Attributes attrs) {

        }

        @Override
        public void onText(String tag, String text) {

        }
    }

    private T result;
    private Callback<T> listener;
    private Stack<XmlHandler> elementStack = new Stack<>();
    /**
     * Replaced at every startElement, so at an element's end it holds only the text since the most
     * recent start tag inside it; for a leaf min_ver element with text " x " that is its own text,
     * trimmed to "x".
     */
    private StringBuffer textBuffer;
    private Handler handler;

    public XmlResponseParser() {
        handler = new Handler(Looper.getMainLooper());
    }

    private String getCurrentText() {
        if (textBuffer == null)
            return null;
        return textBuffer.toString().trim();
    }

    /**
     * The result is read when the posted runnable runs, not when it is posted, and a listener
     * cleared in between suppresses the call.
     */
    private void notifySuccess() {
        if (listener == null || handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResponse(XmlResponseParser.this.getResult());
            }
        });
    }

    private void notifyFailure() {
        if (listener == null || handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (XmlResponseParser.this.listener != null) {
                    XmlResponseParser.this.listener.onFailure();
                }
            }
        });
    }

    protected abstract T createResult();

    protected abstract String getRootTag();

    public T getResult() {
        return result;
    }

    public Callback<T> getListener() {
        return listener;
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endDocument() {
        notifySuccess();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        // Pops the handler pushed by the matching startElement; the stack stays balanced because
        // every start pushes exactly one entry.
        XmlHandler handler = elementStack.pop();
        handler.onText(localName, getCurrentText());
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        textBuffer = new StringBuffer();

        XmlHandler parentHandler = elementStack.isEmpty() ? null : elementStack.peek();
        XmlHandler currentHandler;
        if (parentHandler != null) {
            currentHandler = parentHandler.onChildElement(localName);
        } else {
            String rootTag = getRootTag();
            // A document whose top element differs from getRootTag, compared on localName, gets no
            // result object from this parse, though endDocument still reports success with
            // whatever getResult holds.
            if (localName.equals(rootTag)) {
                result = createResult();
                currentHandler = result;
            } else
                currentHandler = null;
        }

        if (currentHandler != null) {
            currentHandler.onElementStart(localName, attributes);
            elementStack.push(currentHandler);
        } else {
            elementStack.push(new EmptyElementHandler());
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setListener(Callback<T> listener) {
        this.listener = listener;
    }

    /**
     * Parses synchronously on the calling thread; success is posted from endDocument, while a
     * configuration, SAX or I/O error posts a failure instead.
     */
    public void parse(InputStream instream) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // localName is filled only by a namespace-aware parser (the JVM's is not by default)
        factory.setNamespaceAware(true);

        SAXParser saxParser;
        try {
            saxParser = factory.newSAXParser();
            saxParser.parse(instream, this);
            return;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        notifyFailure();
    }
}
