#!/bin/sh
# Rebuilds src/test/resources/books/alpha.chm, beta.chm and gamma.chm with chmcmd (Debian fp-utils).
# gamma is a Russian book (Language=0x419) whose page and .hhc are in windows-1251.
# The big pages of beta (big/part1..3.html) come from SampleBooks.bigPage.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$here/../resources/books"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cp -r "$here/alpha" "$here/beta" "$here/gamma" "$work/"
java "$here/../java/com/pelnelin/chmshelf/SampleBooks.java" "$work/beta"
mkdir -p "$out"
for b in alpha beta gamma; do
	(cd "$work/$b" && chmcmd --no-html-scan "$b.hhp")
	cp "$work/$b/$b.chm" "$out/"
done
