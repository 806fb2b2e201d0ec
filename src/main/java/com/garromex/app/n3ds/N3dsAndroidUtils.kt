package com.garromex.app.n3ds

import java.io.File

/**
 * Static file-system and platform callbacks for the 3DS emulator core. Guest paths are resolved
 * under [root]; a leading "/" is stripped so paths relative to root work too.
 */
object N3dsAndroidUtils {
    /**
     * Volatile so a root set on one thread is seen by core callbacks on other threads.
     */
    @Volatile var root: String = ""


    @JvmStatic fun getBuildFlavor(): String = "vanilla"

    @JvmStatic fun getUserDirectory(): String = root

    /** Resolves [path] under [root], without its leading "/". */
    private fun file(path: String): File = File(root, path.removePrefix("/"))

    /** Names of the entries in [path]; empty when it isn't a readable directory. */
    @JvmStatic fun getFilesName(path: String): Array<String> = file(path).list() ?: emptyArray()

    /**
     * A missing source or any I/O error throws inside runCatching and becomes false; an existing
     * destination file is replaced.
     */
    @JvmStatic fun copyFile(source: String, destinationPath: String, destinationFilename: String): Boolean =
        runCatching { file(source).copyTo(File(file(destinationPath), destinationFilename), overwrite = true); true }.getOrDefault(false)

    /**
     * The new name stays in the source's own directory, so this renames and never moves.
     */
    @JvmStatic fun renameFile(source: String, filename: String): Boolean =
        file(source).let { it.renameTo(File(it.parentFile, filename)) }

    @JvmStatic fun moveFile(filename: String, sourceDirPath: String, destinationDirPath: String): Boolean =
        File(file(sourceDirPath), filename).renameTo(File(file(destinationDirPath), filename))

    @JvmStatic fun isDirectory(path: String): Boolean = file(path).isDirectory

    @JvmStatic fun fileExists(path: String): Boolean = file(path).exists()

    @JvmStatic fun getSize(path: String): Long = file(path).length()

    /**
     * Removes a whole directory tree; false when any entry could not be deleted.
     */
    @JvmStatic fun deleteDocument(path: String): Boolean = file(path).deleteRecursively()

    /** Content URIs aren't used; always reports failure (-1). */
    @JvmStatic fun openContentUri(path: String, openMode: String): Int = -1

    /** No document locations are tracked, so this always succeeds. */
    @JvmStatic fun updateDocumentLocation(sourcePath: String, destinationPath: String): Boolean = true

    /**
     * An already existing file still reports true; only an exception reports false.
     */
    @JvmStatic fun createFile(directory: String, filename: String): Boolean =
        runCatching { File(file(directory), filename).createNewFile(); true }.getOrDefault(false)

    @JvmStatic fun createDir(directory: String, filename: String): Boolean {
        val target = File(file(directory), filename)
        // Checked first because mkdirs returns false for a directory that already exists.
        return target.isDirectory || target.mkdirs()
    }

    @JvmStatic fun isPortraitMode(): Boolean = false
    @JvmStatic fun isUsingAngleForOpenGL(): Boolean = false
}
