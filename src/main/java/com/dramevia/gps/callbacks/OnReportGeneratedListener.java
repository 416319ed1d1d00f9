/*
 * Delivers a generated report's file and file name, or signals a bare error.
 */
package com.dramevia.gps.callbacks;

import java.io.File;

public interface OnReportGeneratedListener {
    void onSuccess(File filePath, String fileName);
    void onError();
}
