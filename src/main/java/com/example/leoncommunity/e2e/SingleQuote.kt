package com.example.leoncommunity.e2e

/** SQL-quote one value for joining into a statement's literal list. */
val SingleQuote: (String) -> CharSequence = { "'${it.replace("'", "''")}'" }
