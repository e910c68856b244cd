package com.torsato.remote

/**
 * L'unico server con cui l'app comunica. Fisso nel codice: l'utente non può
 * sceglierlo né modificarlo.
 */
object TorsatoApi {
    /**
     * Being const, the value is inlined wherever it is read.
     */
    const val BASE_URL = "https://api.remote-cloud.example"
}
