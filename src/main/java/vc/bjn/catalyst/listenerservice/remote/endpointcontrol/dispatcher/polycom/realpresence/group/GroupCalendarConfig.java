package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.realpresence.group;

import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom.videoos.VideoosCalendarConfig;

/**
 * Calendar settings for a RealPresence Group. Group endpoints take the same "vars" body on
 * /rest/config as their VideoOS successors.
 */
public class GroupCalendarConfig extends VideoosCalendarConfig {
}
