/*
 * Parses a user-typed host with an optional port into a RemoteManualEndpoint, or returns null when
 * the input cannot be used.
 */
package emu.x360mobile.controller.shared

fun parseRemoteManualEndpoint(
    value: String,
    defaultPort: Int = RemoteControllerService.DefaultLanPort,
): RemoteManualEndpoint? {
    val trimmed = value.trim()
    if (trimmed.isEmpty() || defaultPort !in 1..65535) return null
    val (host, port) =
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            // This rejects a missing "]" (indexOf gives -1) and an empty "[]".
            if (end <= 1) return null
            val suffix = trimmed.substring(end + 1)
            val port =
                if (suffix.isEmpty()) {
                    defaultPort
                } else {
                    if (!suffix.startsWith(":")) return null
                    suffix.drop(1).toIntOrNull() ?: return null
                }
            trimmed.substring(1, end).trim() to port
        } else {
            // Text with several colons, or with one colon not followed by a number, is kept whole
            // as the host with the default port; "host:abc" stays "host:abc".
            val colonCount = trimmed.count { character -> character == ':' }
            val inferredPort = if (colonCount == 1) trimmed.substringAfterLast(':').toIntOrNull() else null
            if (colonCount == 1 && inferredPort != null) {
                trimmed.substringBeforeLast(':').trim() to inferredPort
            } else {
                trimmed to defaultPort
            }
        }
    return host
        .takeIf { it.isNotBlank() }
        ?.let { RemoteManualEndpoint(it, port) }
        ?.takeIf { it.port in 1..65535 }
}
