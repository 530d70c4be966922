#!/usr/bin/env bash
# Stand-in for the ScanClip engine's native libraries (not available): builds the five
# stand-in shared libraries that ScanClipEngineNative's static block loads:
#   OUTDIR/libmdcalloc9.so, libmdcimgio.so, libimgadv_smart.so, libimgenh.so  (empty placeholders)
#   OUTDIR/libscanclip_dist.so                                                (the JNI functions)
# from the C files beside this script, with gcc and the JNI headers of the running JDK.
#
# Usage: bash stubs/scanclip/build.sh OUTDIR
# Maven runs it in generate-sources as  bash stubs/scanclip/build.sh ${project.build.directory}/native
# and surefire loads the result with -Djava.library.path=target/native.
#
# Idempotent and fast: a library is rebuilt only when it is missing, older than its source or
# this script, or when gcc or the JDK headers changed since the last build (recorded in
# OUTDIR/.scanclip-stubs.stamp). Each library is written to a temporary file first and then
# renamed, so an interrupted build never leaves a half-written .so behind.
set -euo pipefail

die() {
	echo "stubs/scanclip/build.sh: error: $*" >&2
	exit 1
}

[ $# -eq 1 ] && [ -n "$1" ] || die "usage: bash stubs/scanclip/build.sh OUTDIR"
OUTDIR=$1
HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
SELF="$HERE/$(basename "${BASH_SOURCE[0]}")"

# --- gcc ------------------------------------------------------------------------------------
GCC=$(command -v gcc 2>/dev/null) ||
	die "gcc not found on PATH; it is needed to build the ScanClip stand-in libraries (Debian: apt-get install gcc)"

# --- JNI headers of the running JDK -----------------------------------------------------------
# Candidates in order: $JAVA_HOME, the JDK that holds javac on PATH, the JDK that holds java.
find_jni_include() {
	local cand bin
	for cand in "${JAVA_HOME:-}" \
		"$(bin=$(command -v javac 2>/dev/null) && dirname "$(dirname "$(readlink -f "$bin")")")" \
		"$(bin=$(command -v java 2>/dev/null) && dirname "$(dirname "$(readlink -f "$bin")")")"; do
		[ -n "$cand" ] || continue
		if [ -f "$cand/include/jni.h" ]; then
			echo "$cand/include"
			return 0
		fi
	done
	return 1
}
JNI_INC=$(find_jni_include) ||
	die "jni.h not found: looked in \$JAVA_HOME/include (JAVA_HOME='${JAVA_HOME:-}') and beside javac/java on PATH; install a full JDK (Debian: apt-get install openjdk-17-jdk-headless) or set JAVA_HOME to one"

# jni_md.h sits in a per-OS subfolder (linux on Linux).
JNI_MD_INC=
for d in "$JNI_INC"/linux "$JNI_INC"/*/; do
	if [ -f "${d%/}/jni_md.h" ]; then
		JNI_MD_INC=${d%/}
		break
	fi
done
[ -n "$JNI_MD_INC" ] || die "jni_md.h not found under $JNI_INC; the JDK at $(dirname "$JNI_INC") looks incomplete"

CFLAGS=(-std=c11 -O2 -fPIC -Wall -Wextra -I"$JNI_INC" -I"$JNI_MD_INC")
LDFLAGS=(-shared -Wl,--no-undefined)

# --- build ----------------------------------------------------------------------------------
mkdir -p "$OUTDIR" || die "cannot create output folder $OUTDIR"

STAMP="$OUTDIR/.scanclip-stubs.stamp"
CONFIG="gcc=$GCC $("$GCC" -dumpfullversion 2>/dev/null || "$GCC" -dumpversion) jni=$JNI_INC cflags=${CFLAGS[*]} ldflags=${LDFLAGS[*]}"
FORCE=0
if [ ! -f "$STAMP" ] || [ "$(cat "$STAMP")" != "$CONFIG" ]; then
	FORCE=1
fi

built=0
for name in mdcalloc9 mdcimgio imgadv_smart imgenh scanclip_dist; do
	src="$HERE/$name.c"
	out="$OUTDIR/lib$name.so"
	[ -f "$src" ] || die "missing source $src"
	if [ "$FORCE" -eq 0 ] && [ -f "$out" ] && [ "$out" -nt "$src" ] && [ "$out" -nt "$SELF" ]; then
		continue
	fi
	tmp="$out.tmp.$$"
	if ! "$GCC" "${CFLAGS[@]}" "${LDFLAGS[@]}" -Wl,-soname,"lib$name.so" -o "$tmp" "$src"; then
		rm -f "$tmp"
		die "gcc failed to build $out from $src"
	fi
	mv -f "$tmp" "$out"
	built=$((built + 1))
done

if [ "$FORCE" -eq 1 ]; then
	echo "$CONFIG" >"$STAMP"
fi
if [ "$built" -gt 0 ]; then
	echo "stubs/scanclip/build.sh: built $built ScanClip stand-in libraries in $OUTDIR"
else
	echo "stubs/scanclip/build.sh: ScanClip stand-in libraries in $OUTDIR are up to date"
fi
