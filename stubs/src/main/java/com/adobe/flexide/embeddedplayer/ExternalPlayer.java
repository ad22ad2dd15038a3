// SHIM (remote owns this stand-in): the embedded player's type only.
package com.adobe.flexide.embeddedplayer;

public class ExternalPlayer
{
}
