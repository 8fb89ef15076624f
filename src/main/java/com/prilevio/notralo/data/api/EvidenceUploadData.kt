/*
 * Gson wrapper whose only field holds the evidence object from an upload.
 */
package com.prilevio.notralo.data.api

data class EvidenceUploadData(
    val evidence: DisputeEvidenceData
)
