/*
 * Parses an XML stream with SAX and routes each element to a tree of ElementHandler objects rooted
 * at a result that a subclass creates. startElement pushes a child handler from the top of a
 * stack, and endElement pops it and passes the trimmed text. The outcome is posted through an
 * android Handler, by default on the main looper, to the ResultListener.
 */
package com.fenmevik.remote.data.parser;

import android.os.Handler;
import android.os.Looper;

import com.fenmevik.remote.data.ElementHandler;
import com.fenmevik.remote.net.ResultListener;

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

public abstract class XmlResponseHandler<T extends ElementHandler> extends DefaultHandler {

    /**
     * Replaced at every start tag, so at a parent's end tag it holds only what arrived after its
     * last child began.
     */
    private StringBuffer textBuffer;
    private T result;
    
    /**
     * One entry per open element, so each pop in endElement matches the push from its start tag.
     */
    private Stack<ElementHandler> elementStack = new Stack<ElementHandler>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private ResultListener<T> callback;
    
    public T getResult(){
        return result;
    }

    protected abstract String rootElementName();
    protected abstract T createResult();
    
    private void notifySuccess(){
        if (callback != null && handler != null) {
            // The Runnable runs later on the handler's thread, so the callback is checked again
            // and getResult is read only then.
            handler.post(new Runnable() {                
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(getResult());
                    }
                }
            });
        }
    }
    
    private void notifyFailure(){
        if (callback != null && handler != null) {
            handler.post(new Runnable() {                
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Passing null suppresses both success and failure notifications.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    public void setCallback(ResultListener<T> callback){
        this.callback = callback;
    }

    public ResultListener<T> getCallback() {
        return callback;
    }
    
    public void parse(InputStream stream){
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // elementName (localName) is filled only by a namespace-aware parser
        factory.setNamespaceAware(true);
        try {
            SAXParser parser = factory.newSAXParser();
            // Runs the callbacks below synchronously on the calling thread, and endDocument then
            // posts success.
            parser.parse(stream, this);
        } catch (ParserConfigurationException e) {
            // Each failure is printed and reported through onFailure, with no result delivered.
            e.printStackTrace();
            notifyFailure();
        } catch (SAXException e) {
            e.printStackTrace();
            notifyFailure();
        } catch (IOException e) {
            e.printStackTrace();
            notifyFailure();
        }
    }
    


    private String currentText() {
        return textBuffer == null ? null : textBuffer.toString().trim();
    }
    

    // ---------- SAXParser Handler methods ------------------------------------
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        textBuffer.append(ch, start, length);
    }

    @Override
    public void endDocument() {
        // Posts success even when no root matched, so onSuccess may receive null or a result that
        // was not cleared here.
        notifySuccess();
    }

    @Override
    public void endElement(String uri, String elementName, String qName) throws SAXException {
        super.endElement(uri, elementName, qName);
        ElementHandler childHandler = elementStack.pop();
        childHandler.onElementEnd(elementName, currentText());
    }

    @Override
    public void startElement(String uri, String elementName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, elementName, qName, attributes);
        textBuffer = new StringBuffer();
        // Only an element met while the stack is empty can become the root, and only if its name
        // equals rootElementName.
        ElementHandler oHandler = (!elementStack.isEmpty() ? elementStack.peek() : null);
        ElementHandler childHandler = null;
        if (oHandler != null) {
            childHandler = oHandler.childElement(elementName);
        } else if (elementName.equals(rootElementName())) {
            result = createResult();
            childHandler = result;
        }
        if (childHandler != null) {
            childHandler.onElementStart(elementName, attributes);
            elementStack.push(childHandler);
        } else {
            // The placeholder keeps the stack balanced, and since it returns no child handler, all
            // descendants are ignored too.
            elementStack.push(new IgnoredElement());
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities are never loaded
        return new InputSource(new StringReader(""));
    }

    static class IgnoredElement implements ElementHandler {
        @Override
        public ElementHandler childElement(String childElementName) {
            return null;
        }
        @Override
        public void onElementStart(String elementName, Attributes attributes) {
        }
        @Override
        public void onElementEnd(String elementName, String elementText) {
        }
    }
    

}
