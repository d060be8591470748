// Shared area code of the beacon platform's plan (stubs/localserver/data/beacons): helpers that the
// campaigns' filters can call.
function isOpenHour(hour) {
    return hour >= 10 && hour < 20;
}
