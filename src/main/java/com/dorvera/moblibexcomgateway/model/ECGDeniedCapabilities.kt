package com.dorvera.moblibexcomgateway.model
