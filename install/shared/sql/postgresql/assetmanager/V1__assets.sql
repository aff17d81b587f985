-- The asset manager's schema (com.belbeno.asset.service.AssetManagerService, schema asset_manager; run by
-- DataSourceMigrationManager with search_path = asset_manager): each asset that a data origin session reported, and
-- the asset that it now continues as, if any.
CREATE TABLE IF NOT EXISTS asset (
    asset_id UUID PRIMARY KEY,
    versioned_to UUID
);
CREATE INDEX IF NOT EXISTS asset_versioned_to ON asset (versioned_to);
