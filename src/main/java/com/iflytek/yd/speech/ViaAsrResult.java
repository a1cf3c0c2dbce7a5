/*
 * Holds one recognition result. Every field is fixed at construction except sessionId, which can
 * be filled in later. toString flattens all six fields into one line for logging.
 */
package com.iflytek.yd.speech;

/**
 * One recognition result: the engine that gave it (RecognizerIntent's engine bits), its text and
 * the session it came from.
 */
public class ViaAsrResult {
    private final String version;
    private final int errorCode;
    private final int engine;
    private final String engineName;
    private String sessionId;
    private final String xmlDoc;

    public ViaAsrResult(String version, int errorCode, int engine, String engineName, String sessionId, String xmlDoc) {
        this.version = version;
        this.errorCode = errorCode;
        this.engine = engine;
        this.engineName = engineName;
        this.sessionId = sessionId;
        this.xmlDoc = xmlDoc;
    }

    public int getEngine() {
        return engine;
    }

    public String getXmlDoc() {
        return xmlDoc;
    }

    /**
     * sessionId is the only mutable field, so a result can be tagged with its session after it is
     * built.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String toString() {
        // For example, version "1", error 0, engine 2, name "aitalk", no sid and result "<r/>"
        // give "version=1 error=0 engine=2 name=aitalk sid=null result=<r/>".
        return "version=" + version + " error=" + errorCode + " engine=" + engine + " name=" + engineName
                + " sid=" + sessionId + " result=" + xmlDoc;
    }
}
