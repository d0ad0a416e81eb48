// Stand-in for Reactant's String extensions: '&' colour and format codes to the section sign that chat reads.
package dev.reactant.reactant.extensions

fun String.translateChatColor() = replace(Regex("&([0-9a-fk-orA-FK-OR])"), "\u00a7$1")
