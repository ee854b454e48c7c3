package com.zaltavik.software.ecgcivilianversion.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码界面：zxing的CaptureManager与DecoratedBarcodeView
 */
public class CustomScanActivity extends CaptureActivity {
}
