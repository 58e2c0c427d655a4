@file:JvmName("SurveyActivity2Kt")

package co.zaldaza.android.__temp.activities

/**
 * Used as both request and result code between the survey list and its detail screen.
 */
const val SURVEY_FORM_COMPLETED = 5
