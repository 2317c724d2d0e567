// Stands in for Glide's i_2 request: the task (c) that receives a background call's outcome.
package com.bumptech.glide.load.data;

import threading.ResolvableTask;

public final class i_2 {
    public final ResolvableTask<Object> c = new ResolvableTask<>();
}
