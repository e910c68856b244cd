package com.torsato.remote

import android.app.Application

class TorsatoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, before migration. Reading instance earlier throws, since it is lateinit.
        instance = this
        // Riconduce qualunque installazione esistente allo stato solo cloud.
        Prefs.migrateToCloudOnly(this)
    }

    companion object {
        lateinit var instance: TorsatoApp
            private set
    }
}
