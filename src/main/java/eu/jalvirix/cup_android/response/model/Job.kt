/*
 * Builds a job from a JSON object: the secondary constructor reads each field by its MessageField
 * key and fills defaults for absent keys. The companion helpers handle the two dates. Status,
 * result, end date, progress and report text stay mutable, so a held instance can be updated in
 * place.
 */
package eu.jalvirix.cup_android.response.model

import eu.jalvirix.cup_android.codes.MessageField
import eu.jalvirix.cup_android.codes.ResultStatus
import eu.jalvirix.cup_android.codes.SessionStatus
import eu.jalvirix.cup_android.privacy.DateUtils
import org.json.JSONObject
import java.util.Date

/**
 * As a data class, equals, hashCode and copy include the var fields, so in-place updates change
 * equality and hash.
 */
data class Job(val jobID: Int,
               val displayText: String,
               var jobStatus: SessionStatus,
               var jobResult: ResultStatus,
               val startDate : Date,
               var endDate : Date?,
               val isActive: Boolean,
               val isIndeterminate: Boolean,
               val canTerminate: Boolean,
               val isSummaryJob: Boolean,
               val tasksNumber: Int,
               var progress: Int,
               var reportActivity: String) {


    /**
     * jobID is read with getInt, so a missing or non-numeric id throws JSONException; every other
     * key is optional. Absent counts become -1, so a job without progress reads progress -1.
     * isActive falls back to the caller's activeByDefault.
     */
    constructor(jsonObject: JSONObject, activeByDefault: Boolean):
            this(jsonObject.getInt(MessageField.JOB_ID.value),
            jsonObject.optString(MessageField.DISPLAY_TEXT.value, ""),
            SessionStatus.fromWireName(jsonObject.optString(MessageField.JOB_STATUS.value, SessionStatus.RUNNING.wireName)),
            ResultStatus.fromWireName(jsonObject.optString(MessageField.JOB_RESULT.value,ResultStatus.NOT_APPLICABLE.wireName)),
            parseStartDate(jsonObject),
            parseEndDate(jsonObject),
            jsonObject.optBoolean(MessageField.ACTIVE.value, activeByDefault),
            jsonObject.optBoolean(MessageField.IS_INDETERMINATE.value, true),
            jsonObject.optBoolean(MessageField.CAN_TERMINATE.value, true),
            jsonObject.optBoolean(MessageField.IS_SUMMARY_JOB.value, false),
            jsonObject.optInt(MessageField.TASK_NUMBER.value, -1),
            jsonObject.optInt(MessageField.PROGRESS.value, -1),
            jsonObject.optString(MessageField.REPORT_ACTIVITY.value, ""))

       companion object {
        // A missing start date falls back to the current time
        private fun parseStartDate(jsonObject: JSONObject) : Date {
            // The null fallback makes an absent key yield null, which selects the current-time
            // branch.
            if (jsonObject.optString(MessageField.DATE_STARTED.value, null) == null) return Date()
            // The key is known to be present here, so the value is read with getString and parsed
            // with pattern ISO_SECONDS.
            return DateUtils.parseDate(jsonObject.getString(MessageField.DATE_STARTED.value),
                DateUtils.DateFormatPattern.ISO_SECONDS)
        }

        private fun parseEndDate(jsonObject: JSONObject) : Date? {
            // An absent key and an empty string both lead to null, so DATE_FINISHED "" means no
            // end date.
            val dateSourceString = jsonObject.optString(MessageField.DATE_FINISHED.value, "")

            return if (dateSourceString.isEmpty())
                null
            else
                DateUtils.parseDate(dateSourceString, DateUtils.DateFormatPattern.ISO_SECONDS)
        }

    }


    /**
     * Both values are stored unchecked, so callers must keep them in range.
     */
    fun updateProgress(progress: Int, report: String) {
        this.progress = progress
        this.reportActivity = report
    }

}
