package co.zaldaza.android.util

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The QR scanner WebBridgeManager opens (IntentIntegrator.setCaptureActivity): zxing's capture
 * screen, declared without a fixed orientation so that setOrientationLocked(false) takes effect.
 */
class QrCaptureActivity : CaptureActivity()
