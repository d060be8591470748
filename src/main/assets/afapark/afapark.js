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
