// Stand-in for the game runner's extension base class: the runner is the host program that loads
// this extension and is not rebuilt here.
package com.fenveren.TheChoreApp;

import android.content.Intent;

public class ExtensionBase implements IExtensionBase
{
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
