#!/usr/bin/env bash
# Starts the example: builds the plug-in, prepares a server home and starts AutoUpgrade in it.
# Usage: bash example/run.sh [server home]
# Without a home, a fresh copy of example/home in target/example-home is used. JAVA_OPTS passes system
# properties, e.g. JAVA_OPTS="-Ddevelopment.mode=true -Djavax.net.ssl.trustStore=trust.p12".
set -e
home=${1:+$(cd "$1" && pwd)}
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=runtime
if [ -z "$home" ]; then
	home=$PWD/target/example-home
	rm -rf "$home"
	cp -r example/home "$home"
fi
if [ ! -f "$home/lib/AdventNetUpdateManagerInstaller.jar" ]; then
	mkdir -p "$home/lib"
	printf 'UpdateManager-Version: 2021\n' > target/um-manifest.txt
	jar cfm "$home/lib/AdventNetUpdateManagerInstaller.jar" target/um-manifest.txt -C target um-manifest.txt
fi
exec java $JAVA_OPTS -cp "target/classes:target/dependency/*" AutoUpgradeExample "$home"
