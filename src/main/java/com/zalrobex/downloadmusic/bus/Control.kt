package com.zalrobex.downloadmusic.bus

/**
 * Asks MusicPlayerService to run one of its actions (action_next, action_prive, action_togle,
 * action_stop).
 */
class Control(val action: String)
