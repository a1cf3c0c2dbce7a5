package com.iflytek.yd.speech.msc.impl;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud evaluation client and its server (no network is used): a session in
 * evaluate mode scores how fully the slot text was read, from the voiced audio against 150 ms per
 * character, from 0 to 100.
 */
public class MscEvalEngine extends MscAsrEngine {

    public MscEvalEngine(Context context) {
        super(context);
    }

    @Override
    protected JSONObject buildResult() throws JSONException {
        int expectedMs = 150 * Math.max(1, slotText.length());
        return super.buildResult().put("mode", "evaluate").put("score", Math.min(100, voicedMs * 100 / expectedMs));
    }
}
