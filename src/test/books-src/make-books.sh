#!/bin/sh
# Rebuilds src/test/resources/books/alpha.chm and beta.chm with chmcmd (Debian fp-utils).
# The big pages of beta (big/part1..3.html) come from SampleBooks.bigPage.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../resources/books"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cp -r "$here/alpha" "$here/beta" "$work/"
java "$here/../java/com/pelnelin/chmshelf/SampleBooks.java" "$work/beta"
mkdir -p "$out"
for b in alpha beta; do
	(cd "$work/$b" && chmcmd --no-html-scan "$b.hhp")
	cp "$work/$b/$b.chm" "$out/"
done
