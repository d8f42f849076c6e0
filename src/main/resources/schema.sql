-- Tables of the Inscribe back end, under the names the DAOs use by default.

CREATE TABLE collection (
  uniqueCollectionId INT NOT NULL PRIMARY KEY,
  institutionId VARCHAR(255) NOT NULL,
  collectionId VARCHAR(255) NOT NULL,
  vcId VARCHAR(64),
  collectionName VARCHAR(255),
  shortDescription VARCHAR(1024),
  repositoryBasePath VARCHAR(1024)
);

-- the image servers of a collection; collectionId 0 holds the defaults
CREATE TABLE sps (
  collectionId INT NOT NULL,
  spsNum INT,
  resolutionSize INT NOT NULL,
  mediaType INT NOT NULL,
  format VARCHAR(32) NOT NULL,
  url VARCHAR(1024)
);

CREATE TABLE lps (
  lpsId BIGINT NOT NULL PRIMARY KEY,
  collectionId INT NOT NULL,
  lps VARCHAR(255) NOT NULL
);

CREATE TABLE media_batch (
  batchId BIGINT NOT NULL PRIMARY KEY,
  uniqueCollectionId INT NOT NULL,
  batchName VARCHAR(255),
  batchStatus INT NOT NULL DEFAULT 0,
  resolutionProfileId INT,
  destDir VARCHAR(1024),
  lpsDir VARCHAR(255),
  mappingFieldId BIGINT,
  startingMediaId BIGINT,
  bookBatch BOOLEAN,
  userId BIGINT
);

CREATE TABLE media_batch_element (
  batchId BIGINT NOT NULL,
  batchElementId BIGINT NOT NULL,
  elementStatus INT,
  srcFilePath VARCHAR(1024),
  srcFilename VARCHAR(255),
  destMediaId BIGINT,
  objectKeyFieldId INT,
  objectKey VARCHAR(255),
  processedTimeStamp DATETIME,
  lastPublishedTimeStamp DATETIME,
  PRIMARY KEY (batchId, batchElementId)
);

-- one row per resolution file of a media
CREATE TABLE image_file (
  imageId BIGINT NOT NULL,
  resolutionSize INT,
  format VARCHAR(32),
  mediaType INT,
  lpsId BIGINT,
  fileName VARCHAR(255),
  width INT,
  height INT,
  KEY (imageId)
);

CREATE TABLE collection_media_map (
  uniqueCollectionId INT NOT NULL,
  mediaId BIGINT NOT NULL
);

CREATE TABLE media_filter (
  id INT NOT NULL PRIMARY KEY,
  userId INT,
  name VARCHAR(255),
  query TEXT,
  isPublic TINYINT NOT NULL DEFAULT 0
);

-- the filters in a user's quick list
CREATE TABLE user_filter_map (
  userId INT NOT NULL,
  filterId INT NOT NULL,
  PRIMARY KEY (userId, filterId)
);

CREATE TABLE publisher_log (
  userId BIGINT,
  entityId VARCHAR(255) NOT NULL,
  lunaCollectionId VARCHAR(255),
  creationTime VARCHAR(64),
  modifiedTime VARCHAR(64),
  status CHAR(1),
  action CHAR(1),
  totalRetry INT NOT NULL DEFAULT 0
);

CREATE TABLE label (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  userId INT NOT NULL,
  name VARCHAR(255),
  description VARCHAR(1024),
  type VARCHAR(16),
  password VARCHAR(255)
);

-- the users a label is shared with; permissions holds the bits of Label.PERMISSION
CREATE TABLE label_user (
  labelId INT NOT NULL,
  userId VARCHAR(64) NOT NULL,
  permissions BIGINT NOT NULL,
  PRIMARY KEY (labelId, userId)
);

CREATE TABLE label_media (
  labelId INT NOT NULL,
  collectionId VARCHAR(255) NOT NULL,
  recordId VARCHAR(255),
  mediaId VARCHAR(255)
);

-- the default collection and the default image servers that a collection without its own uses
INSERT INTO collection (uniqueCollectionId, institutionId, collectionId, vcId, collectionName)
  VALUES (0, 'DEFAULT', '0', 'NA', 'Default');

INSERT INTO sps (collectionId, spsNum, resolutionSize, mediaType, format, url) VALUES
  (0, 1, 0, 1, 'jpg', 'http://localhost:8080/sps/0'),
  (0, 1, 1, 1, 'jpg', 'http://localhost:8080/sps/1'),
  (0, 1, 2, 1, 'jpg', 'http://localhost:8080/sps/2'),
  (0, 1, 3, 1, 'jpg', 'http://localhost:8080/sps/3'),
  (0, 1, 4, 1, 'jpg', 'http://localhost:8080/sps/4');
