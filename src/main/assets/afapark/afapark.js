// AFAPARK parking place: each parking place has a beacon (its minor's bits 1-11 are the "mi" key
// of mappingPark). Run once a second over iBeaconMaxtrixBrut (newest second first): the place of
// the nearest beacon (range 0) in the newest second that saw any is the car's place; a new place
// is stored for processAFAPARKTimeoutParking hours and notified once.
function nearestPlace(matrix) {
    for (var i = 0; i < matrix.length; i++) {
        if (matrix[i].length > 0) {
            var nearest = matrix[i][0];
            if (nearest._RK != 0) return null;
            return getPlaceForKey("k_" + nearest.mi);
        }
    }
    return null;
}

function processAFAPARK() {
    var place = nearestPlace(iBeaconMaxtrixBrut);
    if (!place || readSharedValueForKey("currPlace_id") == place[1]) return;
    var hours = readSharedValueForKey("processAFAPARKTimeoutParking");
    writeSharedValue("currPlace_date", new Date().getTime() + hours * 3600 * 1000);
    writeSharedValue("currPlace_id", place[1]);
    writeSharedValue("currPlace_level", String(place[0]));
    forwardToNativeMethod("iBeaconEvent_sendParkingPlaceNotification", {placeId: place[1]});
}

// Geoguidance, while the map is open (processAFAPARKGeoguidage = 1): the user's position is the
// coordinates of the nearest beacon (range 0) whose mappingPark entry names a geoguidance key,
// forwarded with status 1; none near forwards status 0. The mapping goes through JSON because its
// numeric keys, put by name, can't be read by index here.
function nearestGeoguidage(matrix) {
    var mapping = JSON.parse(JSON.stringify(readSharedValueForKey("mappingPark")));
    for (var i = 0; i < matrix.length; i++) {
        if (matrix[i].length > 0) {
            for (var j = 0; j < matrix[i].length && matrix[i][j]._RK == 0; j++) {
                var entry = mapping[matrix[i][j].mi];
                var coord = entry && entry[2] ? getCoordForKey("k_" + entry[2]) : null;
                if (coord) return coord;
            }
            return null;
        }
    }
    return null;
}

function processAFAPARKGeoguidage() {
    if (readSharedValueForKey("processAFAPARKGeoguidage") != 1) return;
    var coord = nearestGeoguidage(iBeaconMaxtrixBrut);
    if (coord) forwardToNativeMethod("iBeaconEvent_sendParkingPlaceGeoguidageNotification", {status: 1, x: coord[1], y: coord[2]});
    else forwardToNativeMethod("iBeaconEvent_sendParkingPlaceGeoguidageNotification", {status: 0});
}
