#!/usr/bin/env bash
# Builds R (mvn generate-sources runs scripts/resources.sh) and checks that every R.<type>.<name>
# that src/main/java names is in the generated com.veldavio.family.R.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q generate-sources "$@"
r=target/generated-sources/r/com/veldavio/family/R.java
have=$(awk '/public static final class/ {t=$5} /public static final int(\[\])? / {sub(/=.*/, "", $5); print "R." t "." $5}' "$r" | sort -u)
want=$(grep -rhoP '(?<![\w.])R\.\w+\.\w+' --include=*.java src/main/java | sort -u)
missing=$(comm -23 <(echo "$want") <(echo "$have"))
if [ -n "$missing" ]; then
  echo "Resources named in src/main/java but missing from R:"; echo "$missing"; exit 1
fi
echo "check-r: all $(echo "$want" | wc -l) resource references are in R"
