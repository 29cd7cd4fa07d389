/*
 * Declares an empty Database class with no members or behavior.
 */
package com.dorvera.moblibexcomgateway.model

class Database
