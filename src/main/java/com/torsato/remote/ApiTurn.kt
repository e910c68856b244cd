/*
 * Holds one conversational turn: a role label and its text content.
 */
package com.torsato.remote

data class ApiTurn(val role: String, val content: String)
