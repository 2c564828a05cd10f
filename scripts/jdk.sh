#!/usr/bin/env bash
# Runs the command it is given with a JDK of 21 or newer as JAVA_HOME: the one set already, or
# the first such JDK under /usr/lib/jvm (the machine's default java is 17).
set -eu
is_21_or_newer() {
	"$1/bin/java" -version 2>&1 | grep -qE 'version "(2[1-9]|[3-9][0-9])'
}
if [ -z "${JAVA_HOME:-}" ] || ! is_21_or_newer "$JAVA_HOME"; then
	for jdk in /usr/lib/jvm/*/; do
		if [ -x "$jdk/bin/java" ] && is_21_or_newer "$jdk"; then
			export JAVA_HOME="${jdk%/}"
			break
		fi
	done
fi
is_21_or_newer "${JAVA_HOME:-/nonexistent}" || { echo "jdk.sh: no JDK 21 or newer under /usr/lib/jvm" >&2; exit 1; }
export PATH="$JAVA_HOME/bin:$PATH"
exec "$@"
