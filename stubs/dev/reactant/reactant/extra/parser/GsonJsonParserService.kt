// Stand-in for Reactant's GsonJsonParserService: the one Gson that components share.
package dev.reactant.reactant.extra.parser

import com.google.gson.Gson

class GsonJsonParserService {
    val gson = Gson()
}
