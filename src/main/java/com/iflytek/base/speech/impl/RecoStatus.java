/*
 * Session lifecycle states, moved between only as SpeechRecognizer.setStatus allows.
 */
package com.iflytek.base.speech.impl;

enum RecoStatus
{
	Idle, BeginRecord, Recording, EndRecord, WaitResult;
}
