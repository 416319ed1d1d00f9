/*
 * Subclasses FileProvider without changing its behaviour; onCreate just returns the library's own
 * setup result.
 */
package com.dramevia.gps;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

}
