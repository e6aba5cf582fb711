package com.mivorio.dev893577.app1067198;

import android.support.v4.content.FileProvider;

/**
 * A simple FileProvider wrapper.
 */

public class FileProviderWrapper extends FileProvider {
}
