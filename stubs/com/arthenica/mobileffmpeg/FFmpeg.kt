/*
 * Stand-in for mobile-ffmpeg's FFmpeg, which no registry here serves (native Android code).
 * execute() splits the command as a shell would and runs the machine's own `ffmpeg` (Debian's
 * package) with it, so encoding really happens; it keeps the output for Config and returns the
 * exit code.
 */
package com.arthenica.mobileffmpeg

class FFmpeg {
    companion object {
        @JvmStatic
        fun execute(command: String): Int {
            // With no ffmpeg on the PATH, start() throws IOException, whereas the real library
            // carries FFmpeg in its own native code and needs no binary.
            val process = ProcessBuilder(listOf("ffmpeg") + parseArguments(command))
                .redirectErrorStream(true)
                .start()
            // No input: a question from ffmpeg (overwrite?) is answered with end of input.
            process.outputStream.close()
            Config.lastCommandOutput = process.inputStream.bufferedReader().readText()
            return process.waitFor()
        }

        private fun parseArguments(command: String): List<String> {
            val arguments = ArrayList<String>()
            val current = StringBuilder()
            var quote: Char? = null
            var inArgument = false
            for (c in command) {
                when {
                    quote != null -> if (c == quote) quote = null else current.append(c)
                    c == '"' || c == '\'' -> {
                        quote = c
                        inArgument = true
                    }
                    c.isWhitespace() -> if (inArgument) {
                        arguments.add(current.toString())
                        current.setLength(0)
                        inArgument = false
                    }
                    else -> {
                        current.append(c)
                        inArgument = true
                    }
                }
            }
            if (inArgument) arguments.add(current.toString())
            return arguments
        }
    }
}
