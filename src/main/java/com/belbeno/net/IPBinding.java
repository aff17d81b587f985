package com.belbeno.net;

public interface IPBinding {
}
