package com.torsato.remote

// No-op handler for partial chat text.
private class CloudApiClientChatLambda : suspend (String) -> Unit {
    /**
     * Body left empty on purpose: each partial is dropped and no state is kept.
     */
    override suspend fun invoke(partial: String) {
    }
}
