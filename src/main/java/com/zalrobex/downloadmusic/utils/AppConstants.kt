/*
 * Declares a source-retained annotation, LOOP, nested in AppConstants, with an empty companion and
 * no members.
 */
package com.zalrobex.downloadmusic.utils

class AppConstants {
    @Retention(
        AnnotationRetention.SOURCE
    )
    annotation class LOOP {
        companion object
    }
}
