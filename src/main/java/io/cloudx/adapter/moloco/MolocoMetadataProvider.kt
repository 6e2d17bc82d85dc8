package io.cloudx.adapter.moloco

/** Version of the Moloco adapter module for CloudX. */
const val AdapterVersion = "4.11.0.0"

/** Version of the Moloco SDK dependency. */
const val MolocoSdkVersion = "4.11.0"
