/*
 * Subclasses the AndroidX FileProvider without changes, giving a distinct provider class under the
 * app's package.
 */
package com.zalrobex.downloadmusic.utils

class FileProvider : androidx.core.content.FileProvider() {
}
