// Stand-in for Google Play services (com.google.android.gms.common.api.Result): the answer to a call.
package com.google.android.gms.common.api;

public interface Result
{
	Status getStatus();
}
