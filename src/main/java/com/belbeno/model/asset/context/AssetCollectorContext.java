package com.belbeno.model.asset.context;

public class AssetCollectorContext {
}
