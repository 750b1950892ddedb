package com.ralsalia.android.tctgamerecorder;

import android.support.v4.content.FileProvider;

/**
 * The provider of the screen recorder's shares (authority com.ralsalia.screenrecorder.fileprovider).
 * The support library's FileProvider serves a single authority, so the sound recorder's authority
 * keeps the library class and this one has its own.
 */
public class ScreenRecorderFileProvider extends FileProvider {
}
