/* Stand-in for the iFlytek speech SDK, which no registry serves: a plain replacement that lets the app run. */
package com.iflytek.speech;

/**
 * Why a recognition ended early; the stand-in never fails, so it hands null to onEnd.
 */
public class SpeechError {
}
