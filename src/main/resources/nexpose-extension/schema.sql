-- The extension's table in the host's database: the last imported risk score of each agent's computer.
CREATE TABLE IF NOT EXISTS nexpose_asset_risk_score (
    agent_guid VARCHAR(64) PRIMARY KEY,
    risk_score DOUBLE PRECISION NOT NULL
);
