package com.tornevex.ketoscanmini.Helper;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.InputStream;

public class BlobStorageHelper {

    // Blob Storage 에 넣은 이미지의 종류를 의미함
    public static final String IMAGE_TYPE_COMMENT = "comment";
    public static final String IMAGE_TYPE_PROFILE = "profile";
    public static final String IMAGE_TYPE_SHARE = "share";


    public static final String storageConnectionString =  "DefaultEndpointsProtocol=https;AccountName=examplestorage;AccountKey=DefaultEndpointsProtocol=https;AccountName=examplestorage;AccountKey=YOUR_STORAGE_ACCOUNT_KEY;EndpointSuffix=core.windows.net";

    /**
     * Parses the connection string and builds a new client on every call. Nothing is cached.
     */
    private static CloudBlobContainer getContainer(String containerName) throws Exception
    {
        CloudStorageAccount account = CloudStorageAccount.parse(System.getProperty("blob.connection", storageConnectionString));
        CloudBlobClient blobService = account.createCloudBlobClient();
        CloudBlobContainer container = blobService.getContainerReference(containerName);

        return container;
    }

    /**
     * The blob is named folder/fileName, for example "1001/k1700000000000.jpg". The container is
     * created if missing, and length is the number of bytes read from input.
     */
    public static String UploadImage(String containerName, InputStream input, int length, String folder, String fileName) throws Exception
    {
        CloudBlobContainer container = getContainer(containerName);
        container.createIfNotExists();
        String blobName = folder + "/" + fileName;
        CloudBlockBlob blob = container.getBlockBlobReference(blobName);
        blob.upload(input, length);
        // Returns the blob name, not a URL. The same folder and file name always map to the same
        // blob.
        return blobName;
    }
}
