package ch.admin.smclient.service;

public class ProductVersion {
}
