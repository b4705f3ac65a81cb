// Stand-in for the game runner's extension interface: the runner is the host program that loads
// this extension and is not rebuilt here. Only the member the project calls.
package com.fenveren.TheChoreApp;

import android.content.Intent;

public interface IExtensionBase
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
