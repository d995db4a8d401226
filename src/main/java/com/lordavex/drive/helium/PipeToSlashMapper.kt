package com.lordavex.drive.helium

/** Cleans a label with [HeliumSettings.clean] and replaces every '|' with '/'. */
internal object PipeToSlashMapper : (String) -> CharSequence {
    /**
     * The '|' replacement runs after cleaning, so any pipe the cleaning keeps becomes '/'.
     */
    override fun invoke(it: String): CharSequence =
        HeliumSettings.clean(it).replace('|', '/')
}
