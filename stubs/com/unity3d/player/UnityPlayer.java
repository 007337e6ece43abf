// Stand-in for Unity's player class, which the Unity engine supplies at run time and which is not
// rebuilt here. It holds only the member the plug-in reads; the packaged jar leaves it out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}
