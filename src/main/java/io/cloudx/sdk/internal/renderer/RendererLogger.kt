package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/** Logger shared by the renderer factories. */
internal val logger: CloudXLogger = CXLogger.forComponent("CloudXRenderer")
