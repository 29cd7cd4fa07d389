/*
 * Carries one report entry: its RasActivity, Severity and a free-form extra string.
 */
package eu.jalvirix.cup_android.response.model

import eu.jalvirix.cup_android.codes.RasActivity
import eu.jalvirix.cup_android.codes.Severity

data class RasReportData(val activity: RasActivity,
                         val severity: Severity,
                         val extra: String)
