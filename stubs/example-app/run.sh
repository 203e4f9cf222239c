#!/bin/bash
# Stand-in for an instrumented application (the example), run under the stand-in for the native host (stubs/native-agent): one traced request,
# end to end. Needs a build first: mvn -B -q package -DskipTests (from the repository root).
# Everything the stand-in receives is printed (but the configuration look-ups) and recorded in stubs/example-app/target/host-calls.log.
set -e
here=$(cd "$(dirname "$0")" && pwd)
sa=$here/../native-agent
[ -f "$sa/target/libhoststandin.so" ] && [ -f "$here/target/classpath.txt" ] \
  || { echo "build first: mvn -B -q package -DskipTests" >&2; exit 1; }
# the agent jar stays on the class path here (beside the servlet API the wrappers use), so no jar= option
opts="record=$here/target/host-calls.log,config=$sa/sample/config.properties,sensors=$sa/sample/sensors.json,uem=$sa/sample/uem.json"
opts="$opts,command=xmx"
opts="$opts,command=simplembeans"
opts="$opts,heapdump=$here/target"
rm -f "$here/target/standin.hprof"  # the agent writes no heap dump over an existing file
# the app itself subclasses sun.net.www.protocol.http.HttpURLConnection; what the agent needs the stand-in opens
jvm_args="--add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED"
exec java $jvm_args -agentpath:"$sa/target/libhoststandin.so=$opts" \
  -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" example.ExampleApp "$@"
