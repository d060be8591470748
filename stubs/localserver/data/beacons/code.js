// Shared area code of the beacon platform's plan (stubs/localserver/data/beacons): process() runs
// for each event a campaign's todo forwards (meta = the todo's meta) and notifies the campaign of
// listOfCampaign that the event names; the script's value is process()'s.
function process() {
    if (execute_status != 'range') return false;
    for (var i = 0; i < listOfCampaign.length; i++) {
        var campaign = listOfCampaign[i];
        if (campaign.id == meta.campaign) {
            sendNotification(String(campaign.id), meta.message, '', meta.url, {label: campaign.title});
            return true;
        }
    }
    return false;
}

process();
