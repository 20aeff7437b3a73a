/*
 * Selects how getDatabase opens the file. Its when expression covers every constant, so adding a
 * constant needs a new branch there.
 */
package org.solnevik.beringia.database

/**
 * Default behavior is to open or create the database in standard fashion, throwing an exception
 * if it can't. You can change to FORCE_NEW which will wipe the database before constructing it,
 * or ON_ERROR_DESTROY_REBUILD which uses destructive migration and deletes and rebuilds the db
 * if building it fails with an IllegalArgumentException.
 */
enum class OpenBehavior {
    STANDARD,
    FORCE_NEW,
    ON_ERROR_DESTROY_REBUILD
}
