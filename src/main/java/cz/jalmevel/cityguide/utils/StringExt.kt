package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.c
import java.net.URI

/** Drops academic titles, i.e. words ending with a dot ("Ing. Jan Novák, Ph.D." -> "Jan Novák"). */
fun String.ignoreTituls(): String =
    split(" ").map { it.trimEnd(',') }.filterNot { it.endsWith(".") }.joinToString(" ")

/** Drops registration numbers, i.e. words holding a digit ("Jan Novák 1234" -> "Jan Novák"). */
fun String.ignoreEvidencniCislo(): String =
    split(" ").filterNot { w -> w.any { it.isDigit() } }.joinToString(" ")

/** A decimal number as zero-padded binary: "5".toBinary(4) == "0101"; not a number counts as 0. */
fun String.toBinary(width: Int): String = Integer.toBinaryString(toIntOrNull() ?: 0).padStart(width, '0')

/** A relative url resolved against [c].defaultRootUrl when one is set; other urls as they are. */
fun absolutizeUrlIfConfigured(url: String): String =
    if (c.defaultRootUrl.isBlank()) url
    else runCatching { URI(c.defaultRootUrl).resolve(url).toString() }.getOrDefault(url)
